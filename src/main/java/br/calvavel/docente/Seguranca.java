/*
 * Offers a SHA-256 hex digest and string encryption whose ciphertext travels as Base64 text.
 * Encrypt and Decrypt take the key and IV as strings, or fall back to the class's own pair. Each
 * call builds a new Cipher through cifra, so no cipher state is carried between calls.
 */
package br.calvavel.docente;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hash e cifra AES/CBC/PKCS5Padding das requisições e do que o aplicativo guarda no aparelho.
 */
public class Seguranca {
    // chave e vetor próprios, para o que fica guardado no aparelho (deviceOpt, token)
    private static final String CHAVE = "Docente.Aparelho.Chave.Local.256";
    private static final String VETOR = "Docente.Vetor.16";

    /**
     * SHA-256 em hexadecimal minúsculo, cortado em tamanho caracteres quando menor que 64.
     */
    public static String SHA256(String texto, int tamanho) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(texto.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash)
            hex.append(String.format("%02x", b));
        // The digest has 32 bytes, which is 64 hex characters. A tamanho of 10 keeps the first 10,
        // 64 or more keeps all of them, and a negative value makes substring throw.
        return tamanho < 64 ? hex.substring(0, tamanho) : hex.toString();
    }

    private static Cipher cifra(int modo, String chave, String vetor) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(modo,
                new SecretKeySpec(Arrays.copyOf(chave.getBytes(StandardCharsets.UTF_8), 32), "AES"),
                new IvParameterSpec(Arrays.copyOf(vetor.getBytes(StandardCharsets.UTF_8), 16)));
        return cipher;
    }

    public String Encrypt(String texto, String chave, String vetor) throws Exception {
        byte[] cifrado = cifra(Cipher.ENCRYPT_MODE, chave, vetor).doFinal(texto.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(cifrado);
    }

    public String Decrypt(String texto, String chave, String vetor) throws Exception {
        byte[] claro = cifra(Cipher.DECRYPT_MODE, chave, vetor).doFinal(Base64.getDecoder().decode(texto));
        return new String(claro, StandardCharsets.UTF_8);
    }

    public String Encrypt(String texto) throws Exception {
        return Encrypt(texto, CHAVE, VETOR);
    }

    public String Decrypt(String texto) throws Exception {
        return Decrypt(texto, CHAVE, VETOR);
    }
}
