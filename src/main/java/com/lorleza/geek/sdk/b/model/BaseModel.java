/*
 * Empty common supertype that bounds the record types BaseUploader accepts.
 */
package com.lorleza.geek.sdk.b.model;

public class BaseModel {

}
