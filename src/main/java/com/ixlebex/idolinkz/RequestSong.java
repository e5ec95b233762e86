/*
 * Plain mutable holder for a song request: time, title and people as text and a numeric status. It
 * has a no-argument constructor and getters and setters, and nothing here gives the status values
 * any meaning.
 */
package com.ixlebex.idolinkz;

public class RequestSong {
    private String time;
    private String title;
    private String people;
    private int status;

    public RequestSong() {
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPeople() {
        return people;
    }

    public void setPeople(String people) {
        this.people = people;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
