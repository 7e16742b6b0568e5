/*
 * Plain holder for a book's numeric id and name, used as list items in DataObject.
 */
package com.syvitia.sdk.unity;

public class Book {
    public int id;
    public String bookname;
}
