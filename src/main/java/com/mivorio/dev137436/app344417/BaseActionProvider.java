package com.mivorio.dev137436.app344417;

/** Base type of the row action providers (SelectableBaseProvider). */
public interface BaseActionProvider {
}
