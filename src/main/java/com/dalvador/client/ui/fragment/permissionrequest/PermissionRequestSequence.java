/*
 * Walks a fixed, ordered list of permission request states one step at a time, skipping any that
 * are not actionable for the given MainActivity. The constructor copies the states in and moves
 * straight to the first actionable one. Each nextActionablePermissionRequest call then advances
 * the shared iterator and updates currentPermissionRequest, which both getters read. Once the list
 * is used up, the current request is null.
 */
package com.dalvador.client.ui.fragment.permissionrequest;

import androidx.fragment.app.Fragment;

import com.dalvador.client.ui.MainActivity;

import permission.PermissionRequestState;

import java.util.Collections;
import java.util.LinkedList;
import java.util.ListIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionRequestSequence {
	private static final Logger LOGGER = LoggerFactory.getLogger(PermissionRequestSequence.class);

	private final LinkedList<PermissionRequestState> permissionRequests = new LinkedList<>();
	/**
	 * Shared cursor for the walk. firstActionablePermissionRequest sets it, and after that it only
	 * moves forward.
	 */
	private ListIterator<PermissionRequestState> permissionIterator;

	/**
	 * Package-private, and null when nothing actionable is left. nextActionablePermissionRequest
	 * writes it at every level of its recursion.
	 */
	PermissionRequestState currentPermissionRequest;

	public PermissionRequestSequence(MainActivity mainActivity, PermissionRequestState... fragmentsToTransact) {
		LOGGER.info("PermissionRequestSequence START");
		// The argument order is kept, so it sets the order in which requests are shown. With no
		// arguments the list is empty and the current request starts as null.
		Collections.addAll(permissionRequests, fragmentsToTransact);
		LOGGER.info(String.format("PermissionRequestSequence now has '%s' permission requests: '%s'", permissionRequests.size(), permissionRequests));
		currentPermissionRequest = firstActionablePermissionRequest(mainActivity);
		LOGGER.info("PermissionRequestSequence DONE");
	}

	private PermissionRequestState firstActionablePermissionRequest(MainActivity mainActivity) {
		LOGGER.info("firstActionablePermissionRequest START");
		permissionIterator = permissionRequests.listIterator();
		PermissionRequestState actionable = nextActionablePermissionRequest(mainActivity);
		LOGGER.info(String.format("firstActionablePermissionRequest DONE, returning '%s'", actionable == null ? "null" : actionable.toString()));
		return actionable;
	}

	public Class<? extends Fragment> getCurrentPermissionRequestFragmentClass() {
		LOGGER.info("getCurrentPermissionRequestFragmentClass START");
		PermissionRequestState permissionRequest = getCurrentPermissionRequest();
		Class<? extends Fragment> fragmentClass = permissionRequest != null ? permissionRequest.getFragmentClass() : null;
		LOGGER.info(String.format("getCurrentPermissionRequestFragmentClass DONE, returning '%s'", fragmentClass == null ? "null" : fragmentClass.toString()));
		return fragmentClass;
	}

	public boolean hasActionablePermissionRequests(MainActivity mainActivity) {
		LOGGER.info("hasActionablePermissionRequests START");
		boolean hasActionablePermissionRequests = false;
		// Scans the whole list from the start, independent of the iterator, so this can return
		// true for entries the walk has already passed.
		for (PermissionRequestState permissionRequestState: permissionRequests) {
			if (permissionRequestState.isActionable(mainActivity)) {
				hasActionablePermissionRequests = true;
				break;
			}
		}
		LOGGER.info(String.format("hasActionablePermissionRequests DONE, returning '%s'", hasActionablePermissionRequests));
		return hasActionablePermissionRequests;
	}

	public PermissionRequestState nextActionablePermissionRequest(MainActivity mainActivity) {
		LOGGER.info("nextActionablePermissionRequest START");
		// Once the end is reached, hasNext stays false, so later calls keep returning null.
		if (!permissionIterator.hasNext()) {
			LOGGER.info("nextActionablePermissionRequest sees there is no next permission, will return null");
			currentPermissionRequest = null;
		} else {
			currentPermissionRequest = permissionIterator.next();
			LOGGER.info(String.format("nextActionablePermissionRequest got next permission request '%s'", currentPermissionRequest.toString()));
			// A non-actionable entry is skipped by recursing, one call deeper per skipped entry.
			// For example, with states A (not actionable), B and C, a fresh walk returns B, and
			// the next call returns C if C is actionable, otherwise null.
			if (!currentPermissionRequest.isActionable(mainActivity)) {
				LOGGER.info("nextActionablePermissionRequest sees permission request IS NOT actionable, skipping to next...");
				currentPermissionRequest = nextActionablePermissionRequest(mainActivity);
			}
		}
		LOGGER.info(String.format("nextActionablePermissionRequest END, returning permission request '%s'", currentPermissionRequest == null ? "null" : currentPermissionRequest.toString()));
		return currentPermissionRequest;
	}

	public PermissionRequestState getCurrentPermissionRequest() {
		return currentPermissionRequest;
	}


}
