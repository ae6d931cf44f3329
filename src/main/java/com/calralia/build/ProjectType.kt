package com.calralia.build

/**
 * The kinds of project in an Eclipse-PDE-style workspace.
 */
enum class ProjectType {
    BUNDLE,
    TARGET_PLATFORM,
    CLT,
    /**
     * Given when the project folder has none of the files the scanner looks for.
     */
    UNKNOWN
}
