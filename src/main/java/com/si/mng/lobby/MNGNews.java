/*
 * Holds one news item; date and body start empty, title starts null.
 */
package com.si.mng.lobby;

public class MNGNews {

    public String date;
    public String title;
    public String body;

    public MNGNews() {
        this.date = "";
        this.body = "";
        this.title = null;
    }
}
