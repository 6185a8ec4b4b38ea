/*
 * Assembles a TLS socket factory and trust manager from platform roots, OS-specific certificates
 * and the user keystore named in settings, and tracks user decisions about certificates outside
 * that set. Every operation takes one Mutex, so the pending, rejected and custom collections and
 * the keystore file are only touched under the lock. addPendingCertificate filters a certificate,
 * queues it under a derived alias and raises a prompt. acceptCertificate later resolves that
 * alias: it either records the certificate's SHA-256 as rejected or writes it into the keystore
 * and emits on certificatesChanged. After that, a new call to currentContext picks up the stored
 * certificate.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.datetime.asInstant
import com.jetbrains.toolbox.common.extensions.nullIfEmpty
import com.jetbrains.toolbox.common.extensions.toHex
import com.jetbrains.toolbox.common.security.fingerprint
import com.jetbrains.toolbox.common.security.sha256
import com.jetbrains.toolbox.settings.KeystoreSettings
import com.jetbrains.toolbox.settings.SettingsManager
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.internal.TlsUtil
import okio.Path
import org.jetbrains.nativecerts.NativeTrustedCertificates
import org.tinylog.kotlin.Logger

/**
 * Builds TLS contexts from platform, OS and user certificates and asks the user whether to trust unknown certificates.
 */
class CertificateManagerImpl(
    private val settingsManager: SettingsManager,
    private val cacerts: Path,
    private val untrustedCertificateHandler: UntrustedCertificateHandler,
) : CertificateManager {
    /**
     * Guards the collections below and the keystore file; currentContext reaches it through
     * runBlocking because it is not a suspend function.
     */
    private val lock = Mutex()
    /**
     * Certificates awaiting a user answer, keyed by the alias built in addPendingCertificate;
     * acceptCertificate removes each entry exactly once.
     */
    private val pendingCertificates = mutableMapOf<String, X509Certificate>()
    /**
     * Hex SHA-256 digests of declined certificates, held only in memory, so a new instance will
     * prompt again for them.
     */
    private val rejectedCertificates = mutableSetOf<String>()
    /**
     * Aliases read from the user keystore by the latest currentContext call, used to skip
     * prompting for a certificate already stored under that alias.
     */
    private val customCertificates = mutableSetOf<String>()
    /**
     * Default MutableSharedFlow with no replay, so an emission made while nobody collects is lost.
     */
    private val _certificatesChanged = MutableSharedFlow<Unit>()
    override val certificatesChanged: SharedFlow<Unit> = _certificatesChanged.asSharedFlow()

    /**
     * Blocks the calling thread until the lock is free; returns null only when building the SSL
     * context throws, while failures loading platform or keystore certificates are logged and
     * skipped.
     */
    override fun currentContext(): CertificateManagerContext? = runBlocking {
        lock.withLock {
            assertNotMainThread("java.io.File.exists()")

            val handshakeCertificates = HandshakeCertificates.Builder()

            try {
                handshakeCertificates.addPlatformTrustedCertificates()
            } catch (e: Exception) {
                Logger.error(e, "Platform certificates are inaccessible")
            }

            // Not wrapped in a try, so an exception here propagates out of currentContext instead
            // of producing null.
            val nativeCertificates = NativeTrustedCertificates.getCustomOsSpecificTrustedCertificates()
            nativeCertificates.forEach {
                handshakeCertificates.addTrustedCertificate(it)
            }

            try {
                // Cleared before reading, so aliases from a keystore that is no longer configured
                // or fails to load do not persist.
                customCertificates.clear()

                val settings = settingsManager.settings.value
                val path = settings.network.keystore?.location
                if (!path.isNullOrEmpty()) {
                    val keystoreFile = File(path)
                    if (keystoreFile.exists()) {
                        Logger.warn("Adding trusted certificate from $keystoreFile")
                        val password = settings.network.keystore?.password ?: ""
                        // The keystore type is detected from the file; a missing password becomes
                        // an empty char array.
                        val trustedCertificates = KeyStore.getInstance(keystoreFile, password.toCharArray())
                        handshakeCertificates.addCertificatesFromKeystore(trustedCertificates, "trusted")
                        // Every alias is recorded, including entries that
                        // addCertificatesFromKeystore skipped as invalid or non-X509.
                        for (alias in trustedCertificates.aliases()) {
                            customCertificates.add(alias)
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.error(e, "User certificates are inaccessible")
            }


            try {
                val clientCertificates = handshakeCertificates.build()
                // Wraps the built trust manager and hands it this manager.
                val trustManager = CustomTrustManager(clientCertificates.trustManager, this@CertificateManagerImpl)
                // Null keystore and password, so no client key material is offered.
                val keyManager = TlsUtil.newKeyManager(null, null)
                val sslContext = SSLContext.getInstance("TLS")
                sslContext.init(arrayOf(keyManager), arrayOf(trustManager), SecureRandom())

                val socketFactory = sslContext.socketFactory
                CertificateManagerContext(socketFactory, trustManager)
            } catch (t: Throwable) {
                Logger.error(t, "Failed to setup certificates")
                null
            }
        }
    }

    /**
     * Adds each currently valid X509 entry as trusted. For example, with three aliases where one
     * is expired, two are added and "Added 2 trusted certificates" is logged.
     */
    private fun HandshakeCertificates.Builder.addCertificatesFromKeystore(
        trustedCertificates: KeyStore,
        type: String
    ) {
        var count = 0
        for (alias in trustedCertificates.aliases()) {
            val certificate = trustedCertificates.getCertificate(alias)
            if (certificate is X509Certificate) {
                try {
                    // Throws for expired or not-yet-valid certificates; the catch skips only that
                    // entry, so the loop continues.
                    certificate.checkValidity()
                    Logger.trace("Adding $type certificate $alias (${certificate.subjectX500Principal.name})")
                    addTrustedCertificate(certificate)
                    count++
                } catch (t: Throwable) {
                    Logger.debug(t, "Skipping invalid certificate $alias (${certificate.subjectX500Principal.name})")
                }
            } else {
                Logger.error("Certificate $alias is not a X509 Certificate")
            }
        }
        Logger.info("Added $count $type certificates")
    }

    /**
     * Trusts a pending certificate by storing it in the keystore, or remembers it as rejected.
     */
    suspend fun acceptCertificate(alias: String, accept: Boolean) {
        lock.withLock {
            assertNotMainThread("java.io.File.exists()")
            // Removing first means an alias is answered once; a repeated call logs an error and
            // returns.
            val certificate = pendingCertificates.remove(alias)
            if (certificate == null) {
                Logger.error("Cannot find pending certificate $alias")
                return
            }

            if (!accept) {
                // Rejection is keyed by fingerprint rather than alias, matching the check at the
                // start of addPendingCertificate.
                rejectedCertificates.add(sha256(certificate.encoded).toHex())
                Logger.info("Untrusted certificate $alias rejected")
                return
            }

            try {
                Logger.info("Storing accepted certificate $alias: $certificate")
                val path = (settingsManager.settings.value.network.keystore?.location) ?: ""
                // The configured file is used only if its path is non-empty and it exists.
                // Otherwise settings are repointed at cacerts, keeping the current password or
                // "changeit" when it is null or empty.
                val keystoreFile = when {
                    path.isNotEmpty() && File(path).exists() -> {
                        File(path)
                    }

                    else -> {
                        settingsManager.updateSettings { settings ->
                            val password = settings.network.keystore?.password?.nullIfEmpty ?: "changeit"
                            settings.copy(
                                network = settings.network.copy(keystore = KeystoreSettings(cacerts.toString(), password))
                            )
                        }
                        cacerts.toFile()
                    }
                }

                // Read after the possible update, so the password matches the settings just
                // written.
                val password = settingsManager.settings.value.network.keystore?.password
                // When the target file does not exist yet, an empty JKS store is created in memory
                // and written to that file below.
                val trustedCertificates = if (keystoreFile.exists()) {
                    KeyStore.getInstance(keystoreFile, (password ?: "").toCharArray())
                } else {
                    KeyStore.getInstance("JKS").apply {
                        load(null, (password ?: "").toCharArray())
                    }
                }

                trustedCertificates.setCertificateEntry(alias, certificate)
                // Rewrites the whole file with the modified store.
                keystoreFile.outputStream().use { outputStream ->
                    trustedCertificates.store(outputStream, (password ?: "").toCharArray())
                }
                // Emitted only after the store succeeds; on failure the certificate stays removed
                // from pending and is neither rejected nor stored.
                _certificatesChanged.emit(Unit)
            } catch (t: Throwable) {
                Logger.warn(t, "Unable to store accepted certificate $alias")
            }
        }
    }

    /**
     * Returns silently for rejected fingerprints, already pending or custom aliases, and
     * certificates outside their validity window; otherwise queues the certificate and prompts.
     */
    suspend fun addPendingCertificate(certificate: X509Certificate) {
        lock.withLock {
            val encoded = certificate.encoded
            val fingerprint = sha256(encoded)
            if (rejectedCertificates.contains(fingerprint.toHex())) {
                // do not bother the user
                return
            }

            // Builds the alias from the subject and digest. For example, "CN=Dev Box, O=Lab"
            // becomes "cndevboxolab", and the alias is "cndevbo-" followed by the first 8 hex
            // characters of the SHA-256.
            val username = "[^a-zA-Z0-9]".toRegex().replace(certificate.subjectX500Principal.name, "").lowercase()
            val alias = "${username.take(7)}-${fingerprint.toHex().take(8)}"

            // The custom check matches only if the keystore holds the certificate under this same
            // derived alias, as acceptCertificate stores it.
            if (pendingCertificates.containsKey(alias) || customCertificates.contains(alias)) {
                return
            }

            val now = Clock.System.now()
            // Compares the validity dates against the current clock, so such certificates are
            // never queued or prompted.
            if (certificate.notAfter.asInstant < now || certificate.notBefore.asInstant > now) {
                Logger.info("Certificate ${certificate.subjectX500Principal.name} is expired or not yet valid: ${certificate.notBefore} - ${certificate.notAfter}")
                return
            }

            // Stays here until acceptCertificate removes it; later calls with the same certificate
            // return early at the pending check above.
            pendingCertificates[alias] = certificate

            Logger.info("Prompt user action for untrusted certificate $alias")
            val prompt = CertificateTrustRequest(
                alias,
                certificate.subjectX500Principal.name,
                certificate.issuerX500Principal.name,
                certificate.notBefore.toString(),
                certificate.notAfter.toString(),
                com.jetbrains.toolbox.common.security.fingerprint(fingerprint)
            )
            untrustedCertificateHandler.addPrompt(prompt)
        }
    }
}
