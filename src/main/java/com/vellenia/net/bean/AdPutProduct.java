package com.vellenia.net.bean;

/** One banner ad: its id and the page part with cover image, target page and open type. */
public class AdPutProduct {
    private String id;
    private Html html;

    public String getId() {
        return id;
    }

    public Html getHtml() {
        return html != null ? html : new Html();
    }

    public static class Html {
        private String coverUrl;
        private String contentUrl;
        /** 5 = open outside the app. */
        private int type1;

        public String getCoverUrl() {
            return coverUrl;
        }

        public String getContentUrl() {
            return contentUrl;
        }

        public int getType1() {
            return type1;
        }
    }
}
