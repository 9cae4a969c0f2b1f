/*
 * Declares an empty class with no members, state or behaviour.
 */
package cn.dorvazo.chuxing.service

class MPWorker
