/*
 * Stand-in for the temp server's client (the real client and server can't be had here). It keeps
 * each uploaded file AES-encrypted, under a random id with a random key, in a folder on this
 * machine: the one the tempServer setting names.
 */
package tempServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TempServer implements AutoCloseable
{

    private static final int IV_LENGTH = 12;

    private final File folder;
    private File downloads;

    public TempServer(String folder)
    {
        this.folder = new File(folder);
    }

    public Response upload(byte[] data) throws IOException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException
    {
        String id = UUID.randomUUID().toString();
        String key = UUID.randomUUID().toString();
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
        byte[] stored = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
        Files.createDirectories(folder.toPath());
        Files.write(new File(folder, id).toPath(), stored);
        return new Response(id, key);
    }

    /**
     * InterruptedException is declared as the network client declares it; this stand-in doesn't
     * wait for anything. A wrong key fails the GCM tag check with a BadPaddingException.
     */
    public File download(String id, String key, String fileName) throws IOException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InterruptedException
    {
        File source = new File(folder, id);
        if (!source.getName().equals(id) || !source.isFile())
        {
            throw new FileNotFoundException("Unknown file id: " + id);
        }
        byte[] stored = Files.readAllBytes(source.toPath());
        byte[] data = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(stored, IV_LENGTH)).doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH);
        if (downloads == null)
        {
            downloads = Files.createTempDirectory("tempServer").toFile();
        }
        File file = new File(downloads, fileName);
        Files.write(file.toPath(), data);
        return file;
    }

    @Override
    public void close()
    {
        if (downloads == null)
        {
            return;
        }
        for (File file : downloads.listFiles())
        {
            file.delete();
        }
        downloads.delete();
        downloads = null;
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException
    {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
        byte[] secret = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        try
        {
            cipher.init(mode, new SecretKeySpec(secret, "AES"), new GCMParameterSpec(128, iv));
        }
        catch (InvalidAlgorithmParameterException ex)
        {
            throw new InvalidKeyException(ex);
        }
        return cipher;
    }

}
