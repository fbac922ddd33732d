package com.ralsadex.tv.tclchannel

import m4.z1_2

/** Collects the non-null languages of a track group's formats; null when the group's type is not 3. */
internal object LanguageListLambda : (z1_2.a_2) -> List<String>? {
    override fun invoke(timeline: z1_2.a_2): List<String>? {
        return if (timeline.c.d != 3) null
        else (0 until timeline.a).map { timeline.a(it) }.mapNotNull {
            // Null languages are dropped, so a type-3 group can yield an empty list.
            it.d
        }
    }
}
