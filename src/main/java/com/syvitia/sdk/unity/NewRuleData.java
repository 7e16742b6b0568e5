package com.syvitia.sdk.unity;

/**
 * The push server's JSON objects that DataObject holds; fields are named as the JSON keys.
 */
public class NewRuleData {
    public static class MyBookUpdate {
        public int id;
        public String bookname;
        public ChapterInfo chapter_info;

        public static class ChapterInfo {
            public int chapter;
            public String chapter_name;
        }
    }

    public static class MyBookFinish {
        public int id;
        public String bookname;
        public String role_name;
    }

    public static class NoMyBook {
        public int id;
        public String bookname;
    }
}
