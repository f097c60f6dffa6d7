// Stand-in for Google Analytics v2's ecommerce Transaction: it only keeps the text of what it was
// built with, so Tracker.sendTransaction can log it.
package com.google.analytics.tracking.android;

/**
 * Builds only a line of text from the values it is given, which toString returns so that
 * Tracker.sendTransaction can log it; no single value can be read back.
 */
public class Transaction {

	private final StringBuilder text;

	private Transaction(StringBuilder text) {
		this.text = text;
	}

	public void addItem(Item item) {
		text.append(" item: ").append(item);
	}

	@Override
	public String toString() {
		return text.toString();
	}

	public static class Builder {
		private final StringBuilder text;

		public Builder(String transactionId, long totalCostInMicros) {
			text = new StringBuilder(transactionId + " total=" + totalCostInMicros);
		}

		public Builder setAffiliation(String affiliation) {
			text.append(" affiliation=").append(affiliation);
			return this;
		}

		public Builder setTotalTaxInMicros(long totalTaxInMicros) {
			text.append(" tax=").append(totalTaxInMicros);
			return this;
		}

		public Builder setShippingCostInMicros(long shippingCostInMicros) {
			text.append(" shipping=").append(shippingCostInMicros);
			return this;
		}

		public Transaction build() {
			return new Transaction(text);
		}
	}

	public static class Item {
		private final String text;

		private Item(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}

		public static class Builder {
			private final StringBuilder text;

			public Builder(String sku, String name, long priceInMicros, long quantity) {
				text = new StringBuilder(sku + " " + name + " price=" + priceInMicros + " x" + quantity);
			}

			public Builder setProductCategory(String productCategory) {
				text.append(" category=").append(productCategory);
				return this;
			}

			public Item build() {
				return new Item(text.toString());
			}
		}
	}
}
