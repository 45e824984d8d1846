package org.torsaNix.guiComponents.fastScroll

/** The overlay size under the name the Kotlin section generators use. */
typealias FastScrollMode = FastScrollSize
