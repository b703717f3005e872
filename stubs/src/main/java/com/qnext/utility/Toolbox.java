// Stand-in for the host client's toolbox: zip compression, Java serialization, AES encryption, Swing-thread and string helpers.
package com.qnext.utility;

import java.awt.EventQueue;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Toolbox
{
	private static final SecureRandom RANDOM = new SecureRandom();

	public static byte[] compressData(byte[] data)
	{
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
		byte[] buffer = new byte[4096];
		while (!deflater.finished())
			out.write(buffer, 0, deflater.deflate(buffer));
		deflater.end();
		return out.toByteArray();
	}

	public static byte[] decompressData(byte[] data) throws IOException
	{
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2 + 16);
		byte[] buffer = new byte[4096];
		try
		{
			while (!inflater.finished())
			{
				int n = inflater.inflate(buffer);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					throw new IOException("Truncated compressed data");
				out.write(buffer, 0, n);
			}
		}
		catch (DataFormatException e)
		{
			throw new IOException("Bad compressed data", e);
		}
		finally
		{
			inflater.end();
		}
		return out.toByteArray();
	}

	public static byte[] objectToBytes(Object object)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			return bytes.toByteArray();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	public static Object bytesToObject(byte[] data) throws IOException, ClassNotFoundException
	{
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
		try
		{
			return in.readObject();
		}
		finally
		{
			in.close();
		}
	}

	public static byte[] encryptData(byte[] data, int key) throws GeneralSecurityException
	{
		return crypt(Cipher.ENCRYPT_MODE, data, intKey(key));
	}

	public static byte[] decryptData(byte[] data, int key) throws GeneralSecurityException
	{
		return crypt(Cipher.DECRYPT_MODE, data, intKey(key));
	}

	public static byte[] encryptData(byte[] data, byte[] key) throws GeneralSecurityException
	{
		return crypt(Cipher.ENCRYPT_MODE, data, key);
	}

	public static byte[] decryptData(byte[] data, byte[] key) throws GeneralSecurityException
	{
		return crypt(Cipher.DECRYPT_MODE, data, key);
	}

	private static byte[] intKey(int key)
	{
		return ("int-key:" + key).getBytes();
	}

	/**
	 * AES-256/CBC with a key hashed from the given key bytes. Encryption puts a random 16-byte IV
	 * in front of the cipher text; decryption reads it from there.
	 */
	private static byte[] crypt(int mode, byte[] data, byte[] key) throws GeneralSecurityException
	{
		SecretKeySpec secret = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key), "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		if (mode == Cipher.ENCRYPT_MODE)
		{
			byte[] iv = new byte[16];
			RANDOM.nextBytes(iv);
			cipher.init(mode, secret, new IvParameterSpec(iv));
			byte[] body = cipher.doFinal(data);
			byte[] result = new byte[16 + body.length];
			System.arraycopy(iv, 0, result, 0, 16);
			System.arraycopy(body, 0, result, 16, body.length);
			return result;
		}
		if (data.length < 32 || data.length % 16 != 0)
			throw new GeneralSecurityException("Not encrypted data");
		cipher.init(mode, secret, new IvParameterSpec(data, 0, 16));
		return cipher.doFinal(data, 16, data.length - 16);
	}

	public static void invokeLater(Runnable run)
	{
		EventQueue.invokeLater(run);
	}

	/**
	 * Runs on the Swing thread and waits; runs at once when already there. An exception of the
	 * runnable is rethrown unchecked; an interrupt stops the wait and keeps the interrupt flag.
	 */
	public static void invokeAndWait(Runnable run)
	{
		if (EventQueue.isDispatchThread())
		{
			run.run();
			return;
		}
		try
		{
			EventQueue.invokeAndWait(run);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		catch (InvocationTargetException e)
		{
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			if (cause instanceof Error)
				throw (Error) cause;
			throw new RuntimeException(cause);
		}
	}

	/**
	 * Replaces every occurrence of token in text, literally (no regular expressions).
	 */
	public static String replaceAll(String text, String token, String replacement)
	{
		if (text == null || token == null || token.length() == 0)
			return text;
		return text.replace(token, replacement == null ? "null" : replacement);
	}

	/**
	 * Invokes the public method of that name on the class (statically when it is static, else on
	 * target) with the given arguments, and returns its result.
	 */
	public static Object objectReflection(Object target, Class<?> type, String methodName, Object[] args)
	{
		Object[] arguments = args == null ? new Object[0] : args;
		for (Method method : type.getMethods())
		{
			if (!method.getName().equals(methodName) || method.getParameterCount() != arguments.length)
				continue;
			try
			{
				return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : target, arguments);
			}
			catch (IllegalArgumentException e)
			{
				continue;
			}
			catch (IllegalAccessException e)
			{
				throw new RuntimeException(e);
			}
			catch (InvocationTargetException e)
			{
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException)
					throw (RuntimeException) cause;
				throw new RuntimeException(cause);
			}
		}
		throw new RuntimeException(new NoSuchMethodException(type.getName() + "." + methodName));
	}

	/**
	 * 1 Windows, 2 Mac OS, 3 Linux, 0 any other system.
	 */
	public static int getOS()
	{
		String name = System.getProperty("os.name", "").toLowerCase();
		if (name.startsWith("windows"))
			return 1;
		if (name.startsWith("mac"))
			return 2;
		if (name.startsWith("linux"))
			return 3;
		return 0;
	}
}
