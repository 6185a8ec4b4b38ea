package com.jetbrains.toolbox.api.remoteDev;

import com.jetbrains.toolbox.api.ui.components.AccountDropdownField;
import com.jetbrains.toolbox.api.ui.components.UiPage;
import com.jetbrains.toolbox.platform.image.ImageResource;
import org.jetbrains.annotations.Nullable;

/**
 * The parts of a remote provider that plugins give as Java getters (they override getX(), the
 * application reads them as properties). None is required.
 */
public interface RemoteProviderBase {
  /** The provider's icon. */
  default @Nullable ImageResource getIconResource() { return null; }

  /** The page that creates a new environment. */
  default @Nullable UiPage getNewEnvironmentUiPage() { return null; }

  /** A page shown instead of the provider's environments, e.g. a sign-in page. */
  default @Nullable UiPage getOverrideUiPage() { return null; }

  /** The account chooser shown in the provider's header. */
  default @Nullable AccountDropdownField getAccountDropDown() { return null; }
}
