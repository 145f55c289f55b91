// Stand-in for the ad network's settings: only the placements the pages name.
package com.mivorio.dev455392.app1067059;

public final class AdSettings
{
    private AdSettings()
    {
    }

    public enum AdPlacement
    {
        CONTENT
    }
}
