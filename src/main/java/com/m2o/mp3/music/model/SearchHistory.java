/*
 * Saves search text as ActiveAndroid rows of the history table; each new row starts with count 1,
 * rnum 10 and its creation time.
 */
package com.m2o.mp3.music.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@Table(name="history")
public class SearchHistory extends Model
{
    @Column(name="search_text",notNull=true)
    public String search_text;
    @Column(name="count",notNull=true)
    int count=1;
    @Column(name="rnum")
    int rnum=10;
    @Column(name="ins_date")
    Date ins_date=new Date();
}
