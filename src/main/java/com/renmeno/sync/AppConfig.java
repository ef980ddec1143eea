package com.renmeno.sync;

import com.renmeno.location.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The UI texts, one field each. load fills them from the texts document (R.raw.texts), which holds
 * one element per field: {@code <texts><textOk>OK</textOk>...</texts>}.
 */
public final class AppConfig {
	private static final AppConfig instance = new AppConfig();

	public String acceptedText, accessDeniedText, activatingProfileText, activeCallNotification,
			addBookmarkText, advancedLoginLabel, alertMessage, alertTitle, allCategoriesLabel, allowText,
			answerProgressMessage, answerProgressTitle, backLabel, backText, blockedPageText,
			bookmarkAddedText, bookmarksText, browserText, calibrationFailedMessage,
			calibrationSuccessMessage, calibrationTitle, calibrationUnavailableMessage, callDeniedMessage,
			callFailedMessage, callProgressMessage, callProgressToast, callingDialogMessage,
			callingDialogTitle, callsLabel, cancelButtonText, cancelLabel, cancelText, categoriesLabel,
			categoryBusiness, categoryCommunication, categoryEducation, categoryEntertainment,
			categoryFinance, categoryGames, categoryHealthFitness, categoryMediaVideo, categoryMedical,
			categoryNewsMagazines, categoryPhotography, categoryProductivity, categoryShopping,
			categorySocial, categorySports, categoryTools, changePasswordLabel, clearAllText, closeLabel,
			complexLabel, confirmPasswordHint, confirmTitle, connectingMessage, connectingTitle,
			deactivatingProfileText, defaultCallerName, defaultSenderLabel, deleteDialogMessage,
			deleteDialogTitle, deleteMessage, deleteTitle, denyText, deviceAdminExplanation,
			devicesLockedText, domainHint, downloadErrorText, downloadFailedText, downloadingText,
			echoCalibrationLabel, echoCancellationOffLabel, echoCancellationOnLabel, emailLabel,
			emptyListText, encryptionLabel, errorMessage, errorTitle, expirationLabel, favoritsTabTitle,
			fileLoadErrorText, fileMenuFirstItem, fileMenuSecondItem, fileMenuTitle, firstSortLabel,
			folderMissingMessage, genericErrorMessage, hintText, hintTitle, historyLengthLabel,
			historyTabTitle, historyText, historyTextType3, historyTextType4, historyTitleType1,
			historyTitleType10, historyTitleType2, historyTitleType5, historyTitleType6, historyTitleType7,
			historyTitleType9, incomingCallNotification, installFailedText, installText, installedText,
			installingText, invalidIdMessage, invitationText, invitationsTabTitle, loadingMessage,
			loadingTitle, lockTimeLabel, lockedContainerMessage, loginDialogTitle, loginLabel,
			loginProgressLabel, maxAttemptsLabel, menuAboutText, menuCheckStatusText, messagesLabel,
			messagingConnectedText, messagingText, messagingUnavailableText, micApprovalTitle,
			minLengthLabel, minimumLengthLabel, multipleMessagesAlert, networkErrorText,
			newPasswordInvalidMessage, noText, okLabel, okText, oldPasswordIncorrectMessage, outOfSpaceText,
			outgoingCallNotification, passwordDialogTitle, passwordHint, passwordIncorrectMessage,
			passwordLabel, passwordMismatchMessage, passwordPolicyHint, passwordPolicyMessage,
			passwordPolicyTitle, passwordRequiredError, passwordRequiredMessage, passwordRulesText,
			phonebookTabTitle, phonebookTutorialMessage, phonebookTutorialTitle, pinCodeHint,
			positiveButtonText, positiveText, recommendedTitle, rejectedText, reloadLabel,
			restrictedMessage, searchLabel, secondSortLabel, secureContainerLabel, secureContainerText,
			securedMessageAlert, selfName, serviceClientLabel, settingsTitle, signOffLabel, signOffMessage,
			smsButtonText, smsDialogMessage, smsDialogTitle, sortLabel, statusBlackText,
			statusRecommendedText, statusWhiteText, textCancel, textOk, textPushAction, title,
			tutorialButtonLabel, tutorialLabel, unavailableMessage, uninstalledText, unknownContactText,
			unmanagedMessage, usbApprovalTitle, userNameHint, usernameLabel, webBrowserText,
			webManagementKey, wrongCredentialsMessage, wrongPasswordError, yesText;

	public int containerErrorEvent;

	private AppConfig() {
	}

	public static AppConfig getInstance() {
		return instance;
	}

	/**
	 * Sets each field from the first element of the same name; a field without an element keeps
	 * its value.
	 */
	public void load(Document texts) {
		for (Field f : AppConfig.class.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()))
				continue;
			NodeList nodes = texts.getElementsByTagName(f.getName());
			if (nodes.getLength() == 0)
				continue;
			String text = nodes.item(0).getTextContent();
			try {
				if (f.getType() == int.class)
					f.setInt(this, Integer.parseInt(text.trim()));
				else
					f.set(this, text);
			} catch (Exception e) {
				Logger.warning("AppConfig.load " + f.getName(), e);
			}
		}
	}
}
