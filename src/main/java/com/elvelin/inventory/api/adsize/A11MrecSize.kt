/*
 * Parameterless singleton ad size in the sealed AdSizeBase hierarchy, separate from the inline
 * AdSize variants.
 */
package com.elvelin.inventory.api.adsize

public data object A11MrecSize : AdSizeBase
