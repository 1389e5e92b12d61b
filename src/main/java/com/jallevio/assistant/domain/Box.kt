/*
 * Serializable rectangle given by its four edges, with derived size, a bounding-box union and a
 * validity check.
 */
package com.jallevio.assistant.domain

import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.Serializable

/**
 * valid() rejects zero or negative size and negative left or top; right and bottom are not bounded
 * here.
 */
@Serializable
data class Box(val left:Float,val top:Float,val right:Float,val bottom:Float){val width get()=right-left;val height get()=bottom-top;fun union(b:Box)=Box(min(left,b.left),min(top,b.top),max(right,b.right),max(bottom,b.bottom));fun valid()=width>0&&height>0&&left>=0&&top>=0}
