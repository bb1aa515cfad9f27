/*
 * Holds one app's display name, package name, accepted text variants, icon URL, swipe flag and
 * fare text variants.
 */
package com.example

data class AppPackage(
    val name: String,
    val packageName: String,
    val acceptTextVariants: List<String>,
    val iconUrl: String,
    val requiresSwipe: Boolean = false,
    val fareTextVariants: List<String> = listOf("₹", "Rs.", "INR", "Fare", "Estimated Fare")
)
