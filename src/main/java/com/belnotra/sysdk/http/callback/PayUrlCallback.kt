/*
 * Hands back the map holding the H5 pay and query URLs.
 */
package com.belnotra.sysdk.http.callback

import com.belnotra.sysdk.entity.MapEntity

interface PayUrlCallback {
    fun onGetPayUrl(mapEntity: MapEntity)
}
