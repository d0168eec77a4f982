/*
 * Hashes the host package name, the archive's canonical path, size and modification time, and the
 * configuration's string form into a 32-byte SHA-256 digest, so the result changes when any of
 * these changes. Each invoke builds the bytes and the digest anew.
 */
package aliaskey;

import android.content.Context;
import android.content.res.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kotlin.jvm.functions.Function0;

/** SHA-256 over the host package, the archive's path, length and time, and the configuration. */
public final class AliasKeyComputer implements Function0<byte[]> {
    public final Configuration configuration;
    public final Context context;
    public final String archivePath;

    public AliasKeyComputer(Configuration configuration, Context context, String archivePath) {
        this.configuration = configuration;
        this.context = context;
        this.archivePath = archivePath;
    }

    @Override
    public byte[] invoke() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            File archive = new File(archivePath);
            // writeUTF puts a two-byte length before each string, so "ab" then "c" and "a" then
            // "bc" give different bytes; a string longer than 65535 encoded bytes throws an
            // IOException.
            out.writeUTF(context.getPackageName());
            out.writeUTF(archive.getCanonicalPath());
            // A missing file gives length 0 and time 0 here rather than an error.
            out.writeLong(archive.length());
            out.writeLong(archive.lastModified());
            out.writeUTF(String.valueOf(configuration));
            return MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray());
        } catch (IOException | NoSuchAlgorithmException e) {
            // invoke declares no checked exceptions, so both failures leave as
            // IllegalStateException with the cause kept.
            throw new IllegalStateException(e);
        }
    }
}
