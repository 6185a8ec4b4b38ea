/*
 * Organization name paired with an optional logo held as a DataUrl.
 */
package com.jetbrains.toolbox.accounts.space

import com.jetbrains.toolbox.DataUrl

data class OrganizationDetails(val name: String, val logoIconContent: DataUrl?)
