/*
 * Stores string settings as ActiveAndroid rows of the Configurations table, each with a non-null
 * key and an optional value.
 */
package com.m2o.mp3.music.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name="Configurations")
public class Configurations extends Model
{
    @Column(name="key_str",notNull=true)
    String key;
    @Column(name="value_str")
    String value;
}
