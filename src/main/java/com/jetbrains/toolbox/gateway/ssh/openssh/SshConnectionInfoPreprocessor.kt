/*
 * Converts an SshConnectionInfo into an openssh ConnectionInfo, writing any inline SSH config and
 * private key bytes to files under the Toolbox cache so the connection can refer to them by path.
 * preprocess reads the optional config file and prepends the inline config. It then passes the
 * config bytes and each key's bytes through saveToFile, which names the file from a SHA-256
 * digest, rewrites it and limits POSIX permissions and ACLs to the owner. An IOException while
 * saving is logged, and that file is left out instead of failing the call.
 */
package com.jetbrains.toolbox.gateway.ssh.openssh

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.openssh.ConnectionInfo
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path as NioPath
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.util.Base64
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import org.tinylog.kotlin.Logger
import kotlin.text.Charsets

class SshConnectionInfoPreprocessor(private val fs: FileSystem) {
    private val tempKeyDirectory = StandardPaths.toolboxCacheLocation.resolve("ssh_keys")
    private val tempConfigDirectory = StandardPaths.toolboxCacheLocation.resolve("ssh_configs")

    fun preprocess(id : String,sshConnectionInfo: SshConnectionInfo, toolboxAskpassExecutable: String, environment : Map<String, String>): ConnectionInfo {
        // Holds the referenced config file's text, or empty when no path is set; it is only used
        // when an inline config also exists.
        val sshConfigContent = sshConnectionInfo.sshConfigPath?.let { sshConfigPath ->
            fs.source(sshConfigPath.toPath())
                .buffer()
                .use { it.readString(Charsets.UTF_8) }
        } ?: ""
        val sshConfigFile = sshConnectionInfo.sshConfig?.let { sshConfig ->
            val sshConfigBytes = (sshConfig + "\n" + sshConfigContent).toByteArray(Charsets.UTF_8)
            saveConfigToFile(sshConfigBytes)?.toString()
        }

        // Keys that fail to save are dropped, and saved inline keys are listed before
        // privateKeyPaths.
        val temporaryKeyFiles = sshConnectionInfo.privateKeys?.mapNotNull { saveKeyToFile(it)?.toString() } ?: listOf()
        val overriddenToolboxExecutable = sshConnectionInfo.askpassExecutable ?: toolboxAskpassExecutable
        // With plus, entries from sshConnectionInfo.environment replace same-named keys of the
        // given environment.
        val mergedEnvironment = environment.plus(sshConnectionInfo.environment ?: mapOf())

        // A port of 0 is passed as null, and the config path falls back to sshConfigPath when no
        // inline config was saved.
        return ConnectionInfo(
            id,
            sshConnectionInfo.host,
            sshConnectionInfo.userName,
            sshConnectionInfo.port.let { if (it == 0) null else it },
            temporaryKeyFiles + (sshConnectionInfo.privateKeyPaths ?: listOf()),
            sshConfigFile ?: sshConnectionInfo.sshConfigPath,
            sshConnectionInfo.shouldUseSystemConfiguration,
            sshConnectionInfo.shouldUseSystemSshAgent,
            sshConnectionInfo.shouldAskForPassword,
            askpassExecutablePath = overriddenToolboxExecutable,
            environment = mergedEnvironment
        )
    }

    private fun saveKeyToFile(byteArray: ByteArray): Path? =
        saveToFile(tempKeyDirectory, byteArray)

    private fun saveConfigToFile(byteArray: ByteArray): Path? =
        saveToFile(tempConfigDirectory, byteArray)

    private fun saveToFile(parentDir: Path, byteArray: ByteArray): Path? {
        // file name derived from a digest of the content, so different contents get different files
        val digest = MessageDigest.getInstance("SHA-256").digest(byteArray)
        // Sixteen URL-safe Base64 characters keep 96 bits of the 256-bit digest, so identical
        // content always maps to the same file name.
        val tempKeyFileName = Base64.getUrlEncoder().withoutPadding().encodeToString(digest).take(16)
        val tempKeyFile = parentDir.resolve(tempKeyFileName)

        return try {
            fs.createDirectories(parentDir, false)

            // The old file is deleted because write with mustCreate set to true throws if the file
            // already exists.
            if (fs.exists(tempKeyFile)) {
                fs.delete(tempKeyFile)
            }
            fs.write(tempKeyFile, true) {
                write(byteArray)
            }

            // The directory becomes owner-only rwx (700) and the file owner-only rw (600).
            if (OS.isUnix) {
                Files.setPosixFilePermissions(
                    parentDir.toNioPath(),
                    PosixFilePermissions.fromString("rwx------")
                )

                Files.setPosixFilePermissions(
                    tempKeyFile.toNioPath(),
                    PosixFilePermissions.fromString("rw-------")
                )
            }

            // let's make sure temporary ssh keys are only accessible from the user that started Gateway
            clearAclForOwner(tempKeyFile.toNioPath())
            // On file systems without an ACL view this call returns at once, so only the POSIX
            // step applies there.
            clearAclForOwner(parentDir.toNioPath())
            tempKeyFile
        } catch (e: IOException) {
            // Returning null makes preprocess drop the key or fall back to sshConfigPath.
            Logger.warn(e, "Failed to save file to $tempKeyFile.")
            null
        }
    }

    /**
     * Keeps only the ACL entries of SYSTEM and Administrators and grants the file owner full control.
     */
    private fun clearAclForOwner(path: NioPath): Unit {
        // The view is null where the file system does not support ACLs, so nothing is changed
        // there.
        val aclFileAttributeView =
            Files.getFileAttributeView(path, AclFileAttributeView::class.java) ?: return


        val owner = "SYSTEM"
        val otherApprovedOwners = listOf("Administrators")
        val approvedOwners = otherApprovedOwners + owner
        val newACL =
            AclEntry.newBuilder().setPrincipal(Files.getOwner(path)).setType(AclEntryType.ALLOW)
                .setPermissions(*AclEntryPermission.entries.toTypedArray()).build()


        Logger.debug("Clearing ACL for ${path.toAbsolutePath()}")
        Logger.debug("'${path.toAbsolutePath()}' ACL before:" + aclFileAttributeView.acl.joinToString())
        // Principals are matched by substring, so names such as NT AUTHORITY\SYSTEM or
        // BUILTIN\Administrators are kept. Every other entry is removed before the owner's
        // full-permission ALLOW entry is appended.
        aclFileAttributeView.acl = aclFileAttributeView.acl.filter {
            approvedOwners.any { approvedOwner ->
                it.principal().name.contains(approvedOwner)
            }
        } + newACL
        Logger.debug("'${path.toAbsolutePath()}' ACL after:=" + aclFileAttributeView.acl.joinToString())

    }

}
