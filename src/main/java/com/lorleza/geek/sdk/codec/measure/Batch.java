/*
 * A model that holds a list of access points and extends the shared base model type.
 */
package com.lorleza.geek.sdk.codec.measure;

import com.lorleza.geek.sdk.b.model.BaseModel;
import com.lorleza.geek.sdk.model.WifiAp;

import java.util.List;

public final class Batch extends BaseModel {
    public List<WifiAp> items;

}
