package com.melvarex.utils;

import com.bumptech.glide.load.Key;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * A key to use with Glide's signature() method, which is used
 * to compute the cache key so that Glide handles the different
 * cached versions of a resource itself.
 * <p>
 * Its goal is to be a timestamp, so that the cached version can be
 * invalidated when the timestamp changes.
 */
public class TimestampGlideSignature implements Key {
    private long currentTimestamp;

    public TimestampGlideSignature(long timestamp) {
        this.currentTimestamp = timestamp;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TimestampGlideSignature
                && this.currentTimestamp == ((TimestampGlideSignature) o).currentTimestamp;
    }

    @Override
    public int hashCode() {
        // This folds the high and low 32 bits together, as Long.hashCode does, so it stays
        // consistent with equals.
        return (int) (currentTimestamp ^ (currentTimestamp >>> 32));
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The buffer is 64 bytes but the long fills only the first 8; the rest stay zero. The key
        // is still unique per timestamp, but changing the size would change every disk cache key.
        messageDigest.update(ByteBuffer.allocate(64).putLong(currentTimestamp).array());
    }
}
