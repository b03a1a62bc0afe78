package net.taltetix.app.core.network
