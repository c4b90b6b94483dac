// Stand-in for Google Play services: receives the fixes of a fused location request.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
