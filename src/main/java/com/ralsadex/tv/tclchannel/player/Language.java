/*
 * Immutable pair of a language name and code with value equality over both fields and a readable
 * text form.
 */
package com.ralsadex.tv.tclchannel.player;

import kotlin.jvm.internal.Intrinsics;

import hashing.HashMath;

public final class Language {
    private final String name;
    private final String code;

    public Language(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public final String getCode() {
        return this.code;
    }

    public int hashCode() {
        // Same fields as equals: name hash times 31 plus code hash, e.g. hashes 3 and 4 give 97;
        // both fields must be non-null here.
        return this.code.hashCode() + (this.name.hashCode() * 31);
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Language)) {
            return false;
        }
        Language language = (Language) other;
        if (!Intrinsics.areEqual(this.name, language.name)) {
            return false;
        }
        // Intrinsics.areEqual treats two nulls as equal, so equals accepts null fields even though
        // hashCode does not.
        return Intrinsics.areEqual(this.code, language.code);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("Language(name=");
        sb.append(this.name);
        sb.append(", code=");
        return HashMath.appendClosing(sb, this.code, ')');
    }
}
