package com.lorleza.geek.sdk.b.model.scan;

import com.lorleza.geek.sdk.b.model.BaseModel;

/**
 * One cell id and its location code that CellUploader saves in batches.
 */
public final class CellLocationEntry extends BaseModel{
	public String locationCode;
	public String cellId;
}
