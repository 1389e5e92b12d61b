// Stand-in for the "AndroidKeyStore" JCA provider, a device service that Robolectric lacks: an
// in-memory KeyStore plus an AES KeyGenerator taking KeyGenParameterSpec. Tests and the start
// install it before the app touches CredentialStore, and remove it after.
package com.jallevio.assistant.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Keys live only in the shared keys map, which install clears, unlike AndroidKeyStore, which keeps
 * them across processes and restarts.
 */
object FakeAndroidKeyStore {
    val keys: MutableMap<String, SecretKey> = Collections.synchronizedMap(LinkedHashMap())

    fun install() {
        keys.clear()
        Security.removeProvider("AndroidKeyStore") // a provider from an earlier sandbox (other class loader) may linger
        Security.addProvider(ProviderImpl())
    }

    private class ProviderImpl : Provider("AndroidKeyStore", "1.0", "fake AndroidKeyStore for tests") {
        init {
            putService(object : Service(this, "KeyStore", "AndroidKeyStore", StoreSpi::class.java.name, null, null) {
                override fun newInstance(p: Any?): Any = StoreSpi()
            })
            putService(object : Service(this, "KeyGenerator", "AES", AesGenSpi::class.java.name, null, null) {
                override fun newInstance(p: Any?): Any = AesGenSpi()
            })
        }
    }

    class AesGenSpi : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()
        override fun engineInit(r: SecureRandom?) = throw IllegalStateException("needs KeyGenParameterSpec")
        override fun engineInit(keysize: Int, r: SecureRandom?) = throw IllegalStateException("needs KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec?, r: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("$params")
            if (r != null) random = r
        }
        override fun engineGenerateKey(): SecretKey {
            val s = checkNotNull(spec) { "not initialized" }
            val bits = if (s.keySize > 0) s.keySize else 256
            // The key is a plain SecretKeySpec whose bytes getEncoded exposes, and the spec's
            // purposes, block modes and paddings are ignored, unlike AndroidKeyStore, whose keys
            // do not reveal their material and are held to those settings.
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            keys[s.keystoreAlias] = key
            return key
        }
    }

    class StoreSpi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetEntry(alias: String, p: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Gives the time of the call, not the key's creation time as AndroidKeyStore does.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }
}
