package com.jetbrains.toolbox.openssh

import java.util.UUID

import okio.Path
import okio.Path.Companion.toPath

/**
 * Service handling addition of keys to ssh agent.
 * It passes context to ssh-add listeners
 */
internal class SshAddService(
    private val sshAgentInterface: SshAgentInterface,
    private val beforeSshAddListeners: List<BeforeSshAddListener>,
    private val afterSshAddListeners: List<AfterSshAddListener>,
) {
    /**
     * Adds given [keyPaths] to ssh-agent
     * It does not add keys specified as private key file for filesystem if they are already
     * part of ssh-agent, it tries to add others
     * @return list of key paths which could not be added to ssh agent by this call
     */
    suspend fun addKeysToAgent(keyPaths: List<String>): List<String> = keyPaths
        .map { it.toPath() to it }
        .filterNot { (keyPath, keyPathRaw) ->
            sshAgentInterface.isInAgent(keyPath) || addKeyToAgent(keyPathRaw, keyPath)
        }.map { it.second }


    /**
     * Adds key at [keyPath] to ssh agent
     */
    private suspend fun addKeyToAgent(keyPathRaw: String, keyPath: Path): Boolean {
        // Cleared only by cancel(); every before-listener still runs even after one cancels.
        var shouldAdd = true
        val context = object : SshAddContext {
            override val id: String = UUID.randomUUID().toString()
            override val keyPath: String = keyPathRaw
            // Seeded with the context id; before-listeners may add entries before addToAgent
            // receives this same context.
            override val environment: MutableMap<String, String> = mutableMapOf("TB_ASKPASS_SESSION_ID" to id)

            override fun cancel() {
                shouldAdd = false
            }
        }

        beforeSshAddListeners.forEach { listener ->
            listener.beforeSshAdd(context)
        }

        // Read once here, so cancel() from an after-listener changes nothing.
        val sshAddResult = if (!shouldAdd) SshAddResult.CancelledByUser else {
            sshAgentInterface.addToAgent(context = context, keyPath)
        }

        // Runs for every outcome, including cancellation.
        afterSshAddListeners.forEach { listener ->
            listener.afterSshAdd(context = context, result = sshAddResult)
        }

        // Failure and cancellation both give false, so addKeysToAgent returns that raw path.
        return when (sshAddResult) {
            SshAddResult.Success -> true
            is SshAddResult.Failure, SshAddResult.CancelledByUser -> false
        }
    }
}
