package com.torrodor.sec

/** How the 2D picture becomes 3D. */
enum class ConversionType { LOBO3D }

enum class DepthMode { DEFAULT }

/** The activity's current 3D settings: convergence (zoomFactor) and depth strength. */
data class ConversionConfig(
    val conversionType: ConversionType,
    val zoomFactor: Float,
    val depthStrength: Float,
    val depthMode: DepthMode
)
