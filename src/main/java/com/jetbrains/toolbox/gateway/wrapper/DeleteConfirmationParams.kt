package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.DeleteEnvironmentConfirmationParams

// Uses the interface's default texts for every field.
public class DeleteConfirmationParams : DeleteEnvironmentConfirmationParams
