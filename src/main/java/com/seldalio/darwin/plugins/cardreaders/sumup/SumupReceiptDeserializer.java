package com.seldalio.darwin.plugins.cardreaders.sumup;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Gson deserializer that builds a SumupReceipt from transaction_data.card, acquirer_data and
 * transaction_data.card_reader. Missing sections (the top-level sections, card or card_reader)
 * return null, while missing leaf fields fall back to defaults.
 */
class SumupReceiptDeserializer implements JsonDeserializer<SumupReceipt> {
  @Override
  public SumupReceipt deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
      if (json == null) {
          return null;
      }

      JsonObject transaction = json.getAsJsonObject();
      if (transaction == null) {
          return null;
      }

      JsonElement transactionData = transaction.get("transaction_data");
      JsonElement acquirerData = transaction.get("acquirer_data");

      // Both sections are required, so a missing one yields null instead of a partial receipt.
      if (transactionData == null || acquirerData == null) {
          return null;
      }

      JsonObject transactionObject = transactionData.getAsJsonObject();
      JsonElement cardElement = transactionObject.get("card");
      if (cardElement == null) {
          return null;
      }

      JsonObject card = cardElement.getAsJsonObject();
      JsonElement expiryYear = card.get("expiry_year");
      JsonElement expiryMonth = card.get("expiry_month");

      // Joins month and year as given, e.g. expiry_month 7 and expiry_year 29 give 7/29; it stays
      // empty if either part is absent.
      String expiry = "";
      if (expiryMonth != null && expiryYear != null) {
          expiry = String.format("%s/%s", expiryMonth.getAsString(), expiryYear.getAsString());
      }
      JsonElement last4CardDigits = card.get("last_4_digits");

      // Pads with twelve x characters, e.g. last_4_digits 1234 gives xxxxxxxxxxxx1234; it stays
      // empty when absent.
      String cardNumber = "";
      if (last4CardDigits != null) {
          cardNumber = String.format("xxxxxxxxxxxx%s", last4CardDigits.getAsString());
      }

      JsonObject acquirerObject = acquirerData.getAsJsonObject();
      // Default used when acquirer_data has no authorization_code.
      String authCode = "0000";

      if (acquirerObject.has("authorization_code")) {
          authCode = acquirerObject.get("authorization_code").getAsString();
      }
      // card_reader is checked only after the card and acquirer data are read, so its absence
      // still discards everything parsed above.
      JsonElement cardReaderElement = transactionObject.get("card_reader");
      if (cardReaderElement == null) {
          return null;
      }

      JsonObject cardReaderObject = cardReaderElement.getAsJsonObject();
      // Default used when card_reader has no code.
      String deviceId = "0000000000";

      if (cardReaderObject.has("code")) {
          deviceId = cardReaderObject.get("code").getAsString();
      }

      return new SumupReceipt(deviceId, authCode, cardNumber, expiry);
  }
}
