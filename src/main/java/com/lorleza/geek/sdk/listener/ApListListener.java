/*
 * Callback that receives a list of AccessPoint objects.
 */
package com.lorleza.geek.sdk.listener;

import com.lorleza.geek.sdk.model.AccessPoint;

import java.util.List;

public interface ApListListener {
    void onApList(List<AccessPoint> list);
}
