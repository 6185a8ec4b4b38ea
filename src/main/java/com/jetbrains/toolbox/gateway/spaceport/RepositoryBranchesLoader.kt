package com.jetbrains.toolbox.gateway.spaceport

/**
 * Loads the branches available for [repo].
 */
internal class RepositoryBranchesLoader(
    private val vm: EnvParametersVm,
    private val repo: RepoConnectionWithBranch,
) {
    /**
     * Returns the branches for the repository as a `(repoConnectionId, branches)` pair.
     * Rethrows the failure if the branches could not be loaded.
     */
    suspend fun load(): Pair<String, List<String>> {
        // getOrThrow rethrows the load failure instead of returning an empty branch list.
        val repoBranches = vm.spaceportActions.getRepoBranches(
            vm.account,
            repo.connection.id
        ).getOrThrow()
        // The branches are paired with the same connection id they were queried for.
        return repo.connection.id to repoBranches
    }
}

internal suspend fun EnvParametersVm.loadRepoBranches(repo: RepoConnectionWithBranch): Pair<String, List<String>> = RepositoryBranchesLoader(this, repo).load()
