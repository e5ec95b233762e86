/*
 * Declares theme, grid width and page-persistence settings that implementing classes must supply.
 */
package com.ixlebex.idolinkz.config;

public interface IConfig {

    boolean darkTheme();

    void darkTheme(boolean isDark);

    int gridWidthSticker();

    int gridWidthApply();

    boolean persistSelectedPage();

    boolean darkThemeDefault();

    boolean allowThemeSwitching();

}
