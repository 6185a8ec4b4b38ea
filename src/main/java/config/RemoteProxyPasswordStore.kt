package config

/**
 * The password for the proxy that a remote environment's agent goes through, kept on this machine per
 * environment.
 */
interface RemoteProxyPasswordStore {
    var proxyPassword: String
}
