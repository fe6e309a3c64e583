#!/usr/bin/env bash
# Starts the app in Robolectric (src/test/.../StartApp.java): the launcher comes up through its
# MAIN/LAUNCHER intent; a section (a launcher entry's class name, e.g. Market27425, or About)
# opens as a tap would, and then a row of its list if a second argument (a row index) is given.
# Each screen's visible texts are printed, its PNG goes to target/screens/.
cd "$(dirname "$0")/.." && rm -rf target/screens && exec mvn -B -q test -Dtest=StartApp -Dsection="${1:-}" -Dtap="${2:-}"
