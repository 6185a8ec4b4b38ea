package com.jetbrains.toolbox.gateway

/**
 * @constant [GatewayLocalId] ID constant that is used to identify Gateway connecting "locally".
 */
const val GatewayLocalId = "local"

/**
 * @constant [GatewayRecentsId] The hard-coded ID used to identify "recent projects".
 */
const val GatewayRecentsId = "recents"

/**
 * @constant [GatewayDummyId] ID for dummy environments.
 */
const val GatewayDummyId = "dummy"

/**
 * @constant [GatewaySshId] The hard-coded ID used to identify SSH-based connections.
 */
const val GatewaySshId = "ssh"

/**
 * @constant [GatewayCodeCanvasId] The hard-coded ID used to identify Spaceport.
 */
const val GatewayCodeCanvasId = "spaceport"
