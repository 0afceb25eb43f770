package app.fontscale

import kotlin.math.abs
import kotlin.math.sign

/**
 * Tablodaki sp ve dp değerleri arasında doğrusal enterpolasyonla dönüşüm yapan ölçekleyici.
 */
public class FontScaleConverter(
  private val fromSpValues: FloatArray,
  private val toDpValues: FloatArray
) : FontScaler {
  /**
   * Both tables are indexed in parallel and the last entry is read for extrapolation, so they must
   * have equal length and at least one entry.
   */
  init {
    require(
      fromSpValues.size == toDpValues.size && fromSpValues.isNotEmpty()
    ) { "Array lengths must match and be nonzero" }
  }

  /**
   * Bu ölçekleyici kullanılarak bir boyut için sp dönüşümü gerçekleştirin.
   */
  public override fun convertDpToSp(dp: Float): Float {
    // Uses the same tables with their roles swapped, so toDpValues must also be sorted ascending
    // for the binary search.
    return interpolateValue(dp, toDpValues, fromSpValues)
  }

  /**
   * Bu ölçekleyici kullanılarak bir boyut için dp dönüşümü gerçekleştirin.
   */
  public override fun convertSpToDp(sp: Float): Float {
    return interpolateValue(sp, fromSpValues, toDpValues)
  }

  public override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null) return false

    if (other !is FontScaleConverter) return false

    return fromSpValues.contentEquals(other.fromSpValues) &&
        toDpValues.contentEquals(other.toDpValues)
  }

  public override fun hashCode(): Int {
    // Hashes array contents, matching the content-based equals.
    return fromSpValues.contentHashCode() * 31 + toDpValues.contentHashCode()
  }

  /**
   * Okunaklı ve hata ayıklaması kolay bir dize döndürür.
   */
  public override fun toString(): String {
    return "FontScaleConverter{" +
        "fromSpValues=" +
        fromSpValues.contentToString() +
        ", toDpValues=" +
        toDpValues.contentToString() +
        "}"
  }

  public companion object {
    // Listedeki sp (sınıra kadar ekstrapolasyon) arasında temel doğrusal enterpolatör. Eğer tam olarak listede bulunursa, güvenilir sonucu döndürür.
    private fun interpolateValue(value: Float, fromList: FloatArray, toList: FloatArray): Float {
      // Sp listeleri her zaman pozitif olacak, şimdi işareti üzerinde çalışıyoruz ve sonra işareti iade ediyoruz
      val x = abs(value)
      // sign(0f) is 0, so a zero input always maps to zero.
      val sign = sign(value)

      // binarySearch needs fromList sorted ascending; a miss returns -(insertionPoint) - 1.
      when (val index = fromList.binarySearch(x)) {
        in fromList.indices -> {
          // Listedeki eşleşmeyi döndür
          return toList[index] * sign
        }
        else -> {
          // Index of the last entry below x. For [1, 2, 3] and x = 2.5 the search gives -3, so
          // lowerIndex = 1.
          val lowerIndex = -(index + 1) - 1
          // Past the last entry, scale by the last ratio through the origin. For a last pair of
          // 100 → 200, x = 150 gives 300. A zero base returns 0 to avoid dividing by zero.
          if (lowerIndex >= fromList.size - 1) {
            val base = fromList[fromList.size - 1]
            val scaled = toList[fromList.size - 1]
            return if (base == 0f) 0f else sign * x * (scaled / base)
          }
          val fromLow: Float
          val fromHigh: Float
          val toLow: Float
          val toHigh: Float
          // Below the first entry, interpolate between (0, 0) and the first pair.
          if (lowerIndex == -1) {
            fromLow = 0f
            fromHigh = fromList[0]
            toLow = 0f
            toHigh = toList[0]
          } else {
            fromLow = fromList[lowerIndex]
            fromHigh = fromList[lowerIndex + 1]
            toLow = toList[lowerIndex]
            toHigh = toList[lowerIndex + 1]
          }
          return sign * MathUtils.constrainedMap(toLow, toHigh, fromLow, fromHigh, x)
        }
      }
    }
  }
}
