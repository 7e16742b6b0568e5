/*
 * Public-field holder for one response: push action ids, several lists of Book, and nested rule
 * objects from NewRuleData. Also holds a last book id, a date string and several integer counters.
 */
package com.syvitia.sdk.unity;

import com.syvitia.sdk.unity.NewRuleData.MyBookFinish;
import com.syvitia.sdk.unity.NewRuleData.MyBookUpdate;
import com.syvitia.sdk.unity.NewRuleData.NoMyBook;

import java.util.List;

public class DataObject {
    public List<Integer> push_action;
    public List<Book> new_books;
    public List<Book> update_books;
    public List<Book> key_free;

    public MyBookUpdate my_book_update;
    public NoMyBook no_my_book;
    public MyBookFinish my_book_finish;

    /**
     * Integer fields start at 0 when not given a value.
     */
    public int last_book_id = 0;

    public int task_finished=0;
    public int book_wallpaper=0;

    public LeafTurntableNum leaf_turntable_num;

    public String date_time;

    public int diamond_expiring_soon=0;
    public int resume_keys=0;
    public int ad_activity_finished=0;


}
