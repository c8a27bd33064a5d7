package com.lorleza.geek.sdk.b.model.scan;

import com.lorleza.geek.sdk.b.model.BaseModel;

/**
 * One cell record that CellUploader saves in batches.
 */
public final class CellEntry extends BaseModel{
	public String locationCode;
	public String cellId;
}
