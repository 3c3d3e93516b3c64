package dev.kiki.install.internal.alias
