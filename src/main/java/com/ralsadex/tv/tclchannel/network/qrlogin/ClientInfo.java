/*
 * Value holder pairing a client id with a QR code string, with value equality over both fields and
 * a readable text form; equals and hashCode use the same two fields, so equal instances hash
 * alike.
 */
package com.ralsadex.tv.tclchannel.network.qrlogin;

import kotlin.jvm.internal.Intrinsics;

import hashing.HashMath;

public final class ClientInfo {
    private String clientId;
    private String qrCode;

    public final String getClientId() {
        return this.clientId;
    }

    public final String getQrCode() {
        return this.qrCode;
    }

    @Override
    public int hashCode() {
        // Combines the two string hashes as clientId hash times 31 plus qrCode hash, e.g. hashes 2
        // and 5 give 67; both fields must be non-null when this runs.
        return this.qrCode.hashCode() + (this.clientId.hashCode() * 31);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ClientInfo)) {
            return false;
        }
        ClientInfo clientinfo = (ClientInfo) other;
        if (!Intrinsics.areEqual(this.clientId, clientinfo.clientId)) {
            return false;
        }
        if (Intrinsics.areEqual(this.qrCode, clientinfo.qrCode)) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ClientInfo(clientId=");
        sb.append(this.clientId);
        sb.append(", qrCode=");
        return HashMath.appendClosing(sb, this.qrCode, ')');
    }
}
