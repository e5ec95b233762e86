/*
 * Holds one news entry with every field as a string, set once by the constructor; only the id,
 * title and content can be read afterwards.
 */
package com.ixlebex.idolinkz.model;

public class LatestNewsModel {
    private String news_id;
    private String title;
    private String intro_content;
    private String content;
    private String is_hot;
    private String created_at;
    private String created_by;

    /**
     * Parameters must be passed in the order shown, since swapping two string arguments still
     * compiles.
     */
    public LatestNewsModel(String news_id, String title, String intro_content, String content, String is_hot, String created_at, String created_by) {
        this.news_id = news_id;
        this.title = title;
        this.intro_content = intro_content;
        this.content = content;
        this.is_hot = is_hot;
        this.created_at = created_at;
        this.created_by = created_by;
    }

    public String getNews_id() {
        return news_id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
