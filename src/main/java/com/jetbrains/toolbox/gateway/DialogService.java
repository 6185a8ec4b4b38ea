package com.jetbrains.toolbox.gateway;

import com.jetbrains.toolbox.api.localization.LocalizableString;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Used to show dialogs directly in the connection view
 */
public interface DialogService {

    /**
     * Shows a dialog to allow the users to add a remote environment to their list of environments.
     *
     * @param path the suggested path to the remote environment
     * @param description the description of the remote environment
     * @param kind the type of the remote environment
     */
    @NotNull
    CompletableFuture<@NotNull Boolean> showEnvironmentAdditionDialog(@NotNull String path, @Nullable String description, @Nullable Integer kind);

    /**
     * Shows a dialog to allow the users to add a parameter to the connection command
     *
     * @param environmentName the name of the environment this new parameter will belong to
     * @return the parameter entered by the user
     */
    @NotNull
    CompletableFuture<@Nullable ParameterResult> showAddNewParameterDialog(@NotNull String environmentName);

    /**
     * Shows a confirmation dialog
     *
     * @param title        the title of the dialog
     * @param message      the message to be displayed
     * @param confirmLabel the label of the confirmation button
     * @param dismissLabel the label of the dismissal button
     */
    @NotNull
    CompletableFuture<@NotNull Boolean> showConfirmation(@NotNull LocalizableString title, @NotNull LocalizableString message, @NotNull LocalizableString confirmLabel, @NotNull LocalizableString dismissLabel);

}
