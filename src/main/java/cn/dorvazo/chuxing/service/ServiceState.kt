/*
 * Two-value enum naming whether a service is started or stopped.
 */
package cn.dorvazo.chuxing.service

enum class ServiceState {
    STARTED,
    STOPPED, ;
}
