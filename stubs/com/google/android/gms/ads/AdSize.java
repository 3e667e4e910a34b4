// Stand-in for the ad SDK's AdSize, which no registry serves: only the size that the app asks for.
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize MEDIUM_RECTANGLE = new AdSize();
}
