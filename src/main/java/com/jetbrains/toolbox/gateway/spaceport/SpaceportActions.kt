package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.auth.LoginException
import com.jetbrains.toolbox.api.core.auth.OAuthToken
import com.jetbrains.toolbox.api.core.auth.PluginAuthManager
import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportLoginConfiguration
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.DownloadSession
import com.jetbrains.toolbox.network.withSession
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.jetbrains.annotations.VisibleForTesting

/**
 * Calls the dev-environment endpoints for one account, with relative urls. Each public call goes
 * through request, which obtains a token, runs inside a download session, and retries once with a
 * refreshed token on login or authorization failure.
 */
class SpaceportActions(private val authManager: PluginAuthManager<SpaceportAccount, SpaceportLoginConfiguration>,
                       private val downloadManager: DownloadManager,
                       internal val logger: Logger) {

  /**
   * A polymorphic type is told apart by a "className" field. Unknown keys are skipped so responses
   * may carry more fields than the models declare. Lenient parsing accepts non-strict JSON such as
   * unquoted strings.
   */
  private val jsonFormat: Json = Json {
    classDiscriminator = "className"
    ignoreUnknownKeys = true
    isLenient = true
    prettyPrint = true
  }

  /**
   * The dollar sign is escaped so Kotlin does not treat $fields as a string template. The text is
   * sent literally as the fields query parameter.
   */
  private val warmupsUrl = "/api/http/rd/dev-env/warmups?\$fields=warmup(id),warmupScore"


  internal suspend fun fetchSpaceportDevEnvironments(account: SpaceportAccount): Result<List<DevEnv>> {
    // The $fields selection sets which properties the response carries. A property dropped from it
    // must be optional in the decoded model, or decoding fails.
    val personal =
      "/api/http/rd/dev-env/personal?\$fields=data(id,archived,created,externalId,ideType,name,number,project(key,id,name),shared,sshConnectionParams,state,updated,health,vcsData(repositories),resources(milliCpus,memoryMb,volumeGb),configurationSource(devConfiguration(id,archived,instanceTypeName,name,projectRoots,sshEnabled,project(id,name,key),repoConnections(connection(accessUrl,name,id),defaultBranch),hotPool(enabled,hibernateInstances),ide(ideType,version, vmOptions),personalParameters,personalUserParameters)),ideVersionDetails(version,build,quality(name,order)),delayedDeletion,access)"
    return getRequest(account, personal, DevEnvs.serializer()).map {
      it.data
    }
  }

  /**
   * The nullable serializer lets a JSON null response decode to null instead of failing.
   */
  internal suspend fun fetchDevEnvConnectionData(account: SpaceportAccount, workspaceId: String): Result<RdConnectionInfo?> {
    val personal = "/api/http/rd/workspaces/gateway-connection?workspace=id:" + workspaceId
    return getRequest(account, personal, RdConnectionInfo.serializer().nullable)
  }

  internal suspend fun fetchOpenLinks(account: SpaceportAccount, devEnvId: String): Result<OpenIdeLinks> {
    val url = "/api/http/rd/dev-env/$devEnvId/open-links"
    return getRequest(account, url, OpenIdeLinks.serializer())
  }

  internal suspend fun fetchTemplates(account: SpaceportAccount): Result<List<Template>> {
    val personal = "/api/http/rd/dev-conf/available?\$fields=data(id,archived,instanceTypeName,name,projectRoots,sshEnabled,project(id,name,key),repoConnections(connection(accessUrl,name,id),defaultBranch),hotPool(enabled,hibernateInstances),ide(ideType,version, vmOptions),personalParameters,personalUserParameters)"
    return getRequest(account, personal, DevConfigurations.serializer()).map {
      it.data
    }
  }

  internal suspend fun fetchTemplate(account: SpaceportAccount, templateId: String): Result<Template> {
    val url =
      "/api/http/rd/dev-conf/" + templateId + "?\$fields=id,archived,instanceTypeName,name,projectRoots,sshEnabled,project(id,name,key),repoConnections(connection(accessUrl,name,id),defaultBranch),hotPool(enabled,hibernateInstances),ide(ideType,version, vmOptions),personalParameters,personalUserParameters"
    return getRequest(account, url, Template.serializer())
  }

  internal suspend fun fetchLastUsedParameters(account: SpaceportAccount, templateId: String): Result<List<PersonalParameterMapping>> {
    val url = "/api/http/rd/dev-env/last-parameters?devConfId=$templateId"
    return getRequest(account, url, ListSerializer(PersonalParameterMapping.serializer()))
  }

  /**
   * The request carries the template id and an empty list.
   */
  internal suspend fun getSuitableWarmups(account: SpaceportAccount, templateId: String): Result<WarmupResult> {
    val json =
      jsonFormat.encodeToJsonElement(WarmupsRequest.serializer(), WarmupsRequest(templateId, emptyList()))
    return postRequest(account, warmupsUrl, json.jsonObject, WarmupResult.serializer())
  }


  internal suspend fun stopDevEnvironment(account: SpaceportAccount,
                                          devEnvId: String): Result<DevEnv> {

    val actionUrl =
      "/api/http/rd/dev-env/" + devEnvId + "/hibernate?\$fields=id,archived,created,externalId,ideType,name,number,project(key,id,name),shared,sshConnectionParams,state,updated,health,vcsData(repositories),resources(milliCpus,memoryMb,volumeGb),configurationSource(devConfiguration(id,archived,instanceTypeName,name,projectRoots,sshEnabled,project(id,name,key),repoConnections(connection(accessUrl,name,id),defaultBranch),hotPool(enabled,hibernateInstances),ide(ideType,version, vmOptions),personalParameters,personalUserParameters)),ideVersionDetails(version,build,quality(name,order)),delayedDeletion,access"


    // Stop, restart, activate and cancel-deletion send an empty JSON object as the body.
    // Everything they need is in the path.
    return postRequest(account, actionUrl, JsonObject(emptyMap()), DevEnv.serializer())
  }

  internal suspend fun restartDevEnvironment(account: SpaceportAccount,
                                             devEnvId: String): Result<DevEnv> {

    val actionUrl =
      "/api/http/rd/dev-env/" + devEnvId + "/restart?\$fields=id,archived,created,externalId,ideType,name,number,project(key,id,name),shared,sshConnectionParams,state,updated,health,vcsData(repositories),resources(milliCpus,memoryMb,volumeGb),configurationSource(devConfiguration(id,archived,instanceTypeName,name,projectRoots,sshEnabled,project(id,name,key),repoConnections(connection(accessUrl,name,id),defaultBranch),hotPool(enabled,hibernateInstances),ide(ideType,version, vmOptions),personalParameters,personalUserParameters)),ideVersionDetails(version,build,quality(name,order)),delayedDeletion,access"


    return postRequest(account, actionUrl, JsonObject(emptyMap()), DevEnv.serializer())
  }

  internal suspend fun activateDevEnvironment(account: SpaceportAccount,
                                              devEnvId: String): Result<DevEnv> {
    val actionUrl = "/api/http/rd/dev-env/" + devEnvId + "/activate?\$fields=id,archived,created,externalId,ideType,name,number,project(key,id,name),shared,sshConnectionParams,state,updated,health,vcsData(repositories),resources(milliCpus,memoryMb,volumeGb),configurationSource(devConfiguration(id,archived,instanceTypeName,name,projectRoots,sshEnabled,project(id,name,key),repoConnections(connection(accessUrl,name,id),defaultBranch),hotPool(enabled,hibernateInstances),ide(ideType,version, vmOptions),personalParameters,personalUserParameters)),ideVersionDetails(version,build,quality(name,order)),delayedDeletion,access"

    return postRequest(account, actionUrl, JsonObject(emptyMap()), DevEnv.serializer())
  }

  internal suspend fun renameDevEnvironment(account: SpaceportAccount,
                                            devEnvId: String,
                                            name: String): Result<DevEnv> {
    val actionUrl = "/api/http/rd/dev-env/" + devEnvId + "/rename?\$fields=id,archived,created,externalId,ideType,name,number,project(key,id,name),shared,sshConnectionParams,state,updated,health,vcsData(repositories),resources(milliCpus,memoryMb,volumeGb),configurationSource(devConfiguration(id,archived,instanceTypeName,name,projectRoots,sshEnabled,project(id,name,key),repoConnections(connection(accessUrl,name,id),defaultBranch),hotPool(enabled,hibernateInstances),ide(ideType,version, vmOptions),personalParameters,personalUserParameters)),ideVersionDetails(version,build,quality(name,order)),delayedDeletion,access"

    val body = jsonFormat.encodeToJsonElement(RenameRequest.serializer(), RenameRequest(name))

    return postRequest(account, actionUrl, body.jsonObject, DevEnv.serializer())
  }

  internal suspend fun deleteDevEnvironment(account: SpaceportAccount,
                                            devEnvId: String): Result<DevEnv> {

    val url =
      "/api/http/rd/dev-env/" + devEnvId + "?\$fields=id,archived,created,externalId,ideType,name,number,project(key,id,name),shared,sshConnectionParams,state,updated,health,vcsData(repositories),resources(milliCpus,memoryMb,volumeGb),configurationSource(devConfiguration(id,archived,instanceTypeName,name,projectRoots,sshEnabled,project(id,name,key),repoConnections(connection(accessUrl,name,id),defaultBranch),hotPool(enabled,hibernateInstances),ide(ideType,version, vmOptions),personalParameters,personalUserParameters)),ideVersionDetails(version,build,quality(name,order)),delayedDeletion,access"



    // The delete request is sent with no extra query entries. The field selection rides in the url
    // itself.
    return deleteRequest(account, url, emptyMap(), DevEnv.serializer())
  }

  internal suspend fun cancelDeletion(account: SpaceportAccount,
                                      devEnvId: String): Result<DevEnv> {

    val url =
      "/api/http/rd/dev-env/" + devEnvId + "/cancel-deletion?\$fields=id,archived,created,externalId,ideType,name,number,project(key,id,name),shared,sshConnectionParams,state,updated,health,vcsData(repositories),resources(milliCpus,memoryMb,volumeGb),configurationSource(devConfiguration(id,archived,instanceTypeName,name,projectRoots,sshEnabled,project(id,name,key),repoConnections(connection(accessUrl,name,id),defaultBranch),hotPool(enabled,hibernateInstances),ide(ideType,version, vmOptions),personalParameters,personalUserParameters)),ideVersionDetails(version,build,quality(name,order)),delayedDeletion,access"

    return postRequest(account, url, JsonObject(emptyMap()), DevEnv.serializer())
  }

  /**
   * The response is decoded as a JSON string. An empty body yields an empty name, not an error.
   */
  internal suspend fun generateName(account: SpaceportAccount): Result<String> {
    val generateNameUrl = "/api/http/rd/dev-env/generate-name"
    return getRequest(account, generateNameUrl, String.serializer())
  }

  internal suspend fun createDevEnvironment(account: SpaceportAccount,
                                            devConfigurationId: String,
                                            warmupSnapshotId: String?,
                                            personalParameters: List<PersonalParameterMapping>?,
                                            reposWithBranch: List<RepoWithBranch>?,
                                            name: String?): Result<DevEnvCreationResult> {
    val url = "/api/http/rd/dev-env"


    // A null personalParameters is sent as an empty list, while null repos, name and warmup
    // snapshot are passed through as null.
    val requestBody =
      jsonFormat.encodeToJsonElement(RdCreateDevEnv.serializer(),
                                     RdCreateDevEnv(CreateDevEnv("RdCreateDevEnv.DevConfBased",
                                                                 devConfigurationId,
                                                                 name,
                                                                 reposWithBranch,
                                                                 personalParameters ?: emptyList(),
                                                                 warmupSnapshotId)))

    return postRequest(account, url, requestBody.jsonObject, DevEnvCreationResult.serializer())
  }

  internal suspend fun getDevEnvironment(account: SpaceportAccount,
                                         devEnvId: String): Result<DevEnvironment> {
    val url = "/api/http/dev-environments/$devEnvId"
    return getRequest(account, url, DevEnvironment.serializer())
  }

  internal suspend fun getSshKeys(account: SpaceportAccount,
                                  devEnvId: String): Result<List<SshKeyData>> {
    val url = "/api/http/dev-environments/$devEnvId/ssh-keys"
    return getRequest(account, url, ListSerializer(SshKeyData.serializer()))
  }

  internal suspend fun getFeatureFlags(account: SpaceportAccount): Result<List<String>> {
    val url = "/api/http/feature-flags/enabled"
    return getRequest(account, url, ListSerializer(String.serializer()))
  }

  internal suspend fun getTroubleshootingEndpoint(account: SpaceportAccount, devEnvId: String): Result<ReportInit> {
    val url = "/api/http/rd/troubleshooting/init?devEnvId=" + devEnvId
    return getRequest(account, url, ReportInit.serializer())
  }

  /**
   * With the default empty query the request still carries branchSubstring, with no value.
   */
  internal suspend fun getRepoBranches(account: SpaceportAccount,
                                       repositoryId: String,
                                       branchQuery: String = ""): Result<List<String>> {
    val url =
      "/api/http/rd/repo-connections/branches?repositoryId=$repositoryId&branchSubstring=${URLEncoder.encode(branchQuery, StandardCharsets.UTF_8)}"
    return getRequest(account, url, RepoBranchesResponse.serializer()).map {
      it.data
    }
  }

  internal suspend fun getMyParameters(account: SpaceportAccount): Result<List<UserParameter>> {
    val url =
      "/api/http/rd/personal-parameters"
    return getRequest(account, url, ListSerializer(UserParameter.serializer()))
  }

  internal suspend fun createNewParameter(account: SpaceportAccount,
                                          key: String,
                                          value: String): Result<String> {
    val url =
      "/api/http/rd/personal-parameters"
    val json = jsonFormat.encodeToJsonElement(CreatePersonalParameterRequest.serializer(),
                                              CreatePersonalParameterRequest(NewPersonalParameterData(key, value)))

    return postRequest(account, url, json.jsonObject, String.serializer())
  }

  /**
   * An empty body decodes to an empty string for the plain String serializer and to an empty JSON
   * object otherwise. An empty object decodes only if every field of the target type is optional.
   * The equality check does not match a nullable String serializer.
   */
  private fun <T> decodeResponse(response: ByteArray, serializer: KSerializer<T>): T {
    val jsonString = when {
      response.isEmpty() && serializer == String.serializer() -> "\"\""
      response.isEmpty() ->                                      "{}"
      else ->                                                    response.decodeToString()
    }

    try {
      return jsonFormat.decodeFromString(serializer, jsonString)
    }
    catch (e: SerializationException) {
      logger.warn("Failed to decode response: $jsonString")
      throw e
    }
  }

  private suspend fun <T> getRequest(account: SpaceportAccount,
                                     url: String,
                                     serializer: KSerializer<T>): Result<T> {
    return request(account, url, ::getRequestBlock).mapCatching {
      decodeResponse(it, serializer)
    }
  }


  private suspend fun <T> postRequest(account: SpaceportAccount,
                                      url: String,
                                      body: JsonObject,
                                      serializer: KSerializer<T>): Result<T> {
    return request(account, url) { token, resolvedUrl -> postRequestBlock(body, token, resolvedUrl) }.mapCatching {
      decodeResponse(it, serializer)
    }
  }

  private suspend fun <T> deleteRequest(account: SpaceportAccount,
                                        url: String,
                                        query: Map<String, String>,
                                        serializer: KSerializer<T>): Result<T> {
    return request(account, url) { token, resolvedUrl -> deleteRequestBlock(query, token, resolvedUrl) }.mapCatching {
      decodeResponse(it, serializer)
    }
  }

  /**
   * The block gets the token and the relative url and returns the download status with the raw
   * body. Ok returns the body. Unauthorized and Forbidden map to their own exceptions, and any
   * other status to BadResponseException carrying the status text, url and body.
   */
  @VisibleForTesting
  internal suspend fun request(
    account: SpaceportAccount,
    url: String,
    block: suspend (OAuthToken, String) -> Pair<DownloadResult, ByteArray>
  ): Result<ByteArray> {
    // Always yields a Result for non-cancellation failures, and the callers decode with
    // Result.mapCatching so a decode failure is returned as a failure too. The first attempt is wrapped in
    // runCatching so its failure can be inspected for a single retry with a refreshed token. Both
    // attempts run inside the same download session.
    return try {
      Result.success(downloadManager.withSession {
        val tokenRetry = runCatching {
          withToken(account) { requestToken ->
            this@SpaceportActions.logger.debug { "Requesting url: ${account.instanceUrl}$url" }
            val (downloadResult, body) = block(requestToken, "${account.instanceUrl}$url")
            when (downloadResult) {
              is DownloadResult.Downloaded, DownloadResult.NotModified -> {
                body
              }

              is DownloadResult.Failed if downloadResult.code == 401 -> {
                this@SpaceportActions.logger.debug { "Unauthorized" }
                throw UnauthorizedException()
              }

              is DownloadResult.Failed if downloadResult.code == 403 -> {
                this@SpaceportActions.logger.debug { "Forbidden" }
                throw ForbiddenException()
              }

              else -> {
                throw BadResponseException(downloadResult.toString(), url, body)
              }
            }
          }
        }

        // Only a LoginException or an UnauthorizedException triggers the retry. Any other failure,
        // including a CancellationException caught by runCatching, is rethrown unchanged at the
        // end of this branch.
        if (tokenRetry.isFailure) {
          val exception = tokenRetry.exceptionOrNull()!!
          if (
            (exception is LoginException && exception !is UnauthorizedException) ||
            exception is UnauthorizedException
          ) {
            // retry once with a refreshed token
            return@withSession withToken(account, forceRefresh = true) { requestRefreshToken ->
              this@SpaceportActions.logger.debug { "Requesting with refreshed token: ${account.instanceUrl}$url" }
              val (downloadResult, body) = block(requestRefreshToken, "${account.instanceUrl}$url")
              when (downloadResult) {
                is DownloadResult.Downloaded, DownloadResult.NotModified -> {
                  body
                }
                is DownloadResult.Failed if downloadResult.code == 401 -> {
                  this@SpaceportActions.logger.debug { "Unauthorized" }
                  throw UnauthorizedException()
                }
                is DownloadResult.Failed if downloadResult.code == 403 -> {
                  this@SpaceportActions.logger.debug { "Forbidden" }
                  throw ForbiddenException()
                }
                else -> {
                  throw BadResponseException(downloadResult.toString(), url, body)
                }
              }
            }
          }
          throw exception
        }
        tokenRetry.getOrThrow()
      })
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Throwable) {
      Result.failure(e)
    }
  }

  /**
   * Fetches the account's token, forcing a refresh when asked, and runs the block with it. On a
   * LoginException the account is logged out before the exception is rethrown. Other failures are
   * only logged, and cancellation is rethrown without logging.
   */
  internal suspend fun <T> withToken(account: SpaceportAccount,
                                    forceRefresh: Boolean = false,
                                    block: suspend (token: OAuthToken) -> T): T {
    // This runs before any token work, so a call outside a download session fails with
    // IllegalStateException before the auth manager is touched.
    requireSession()

    val token =
      try {
        authManager.getToken(account.id, forceRefresh)
      }
      catch (throwable: Throwable) {
        if (throwable !is CancellationException) {
          when (throwable) {
            is LoginException -> {
              logger.info { "Failed to get token for ${account.id} - logging out\n${throwable::class.java.name}: ${throwable.message}" }
              authManager.logout(account.id)
            }
            else -> {
              logger.warn(throwable) { "Failed to get token for ${account.id}" }
            }
          }
        }
        throw throwable
      }

    return block(token)
  }

  /**
   * Throws IllegalStateException when the coroutine context carries no DownloadSession element.
   */
  private suspend fun requireSession() {
    checkNotNull(currentCoroutineContext()[DownloadSession]) { "No DownloadSession in context" }
  }
}
