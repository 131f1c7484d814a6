package io.velleren.proxy.internet.layer.transport.udp
