/*
 * Pricing for a purchasable product. pricePerUnit is the price per unit in hundredths, rounded;
 * for example, price 4.99 with amount 5 gives 99.8, which rounds to 100.
 */
package net.taltetix.app.models

data class Product(val productId: String, val amount: Int, val price: Double) {
    val pricePerUnit: Long
        get() = Math.round(100 * price / amount)
}
