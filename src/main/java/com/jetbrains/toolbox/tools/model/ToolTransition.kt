package com.jetbrains.toolbox.tools.model
