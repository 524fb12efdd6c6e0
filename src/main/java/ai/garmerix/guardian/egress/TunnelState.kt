package ai.garmerix.guardian.egress

/** Lifecycle of the DNS observation tunnel, as shown on the Network Monitor screen. */
enum class TunnelState { STOPPED, STARTING, RUNNING, ERROR }
