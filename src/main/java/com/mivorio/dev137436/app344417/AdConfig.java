package com.mivorio.dev137436.app344417;

/** Ad settings shared by the screens and the placements. */
final class AdConfig {
    /** Where on a screen a banner goes; NONE leaves it to the placement. */
    enum AdPosition { NONE }
}
