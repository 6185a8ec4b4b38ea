package com.jetbrains.toolbox.accounts.space

object SpaceAccountConstants {

}
