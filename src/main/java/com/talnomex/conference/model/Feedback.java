/*
 * Groups the parts of a feedback form. These are the closed and open questions for the overall
 * assessment, the additional closed and open questions, and a list of Rate panels. Each part is a
 * separate list held by reference, so the object only stores and returns what it is given.
 */
package com.talnomex.conference.model;

import java.util.List;

public class Feedback {

	List<QuestionClosed> overallAssessmentClosedQuestions;
	List<QuestionOpen> overallAssessmentOpenQuestions;
	List<QuestionClosed> additionalClosedQuestions;
	List<QuestionOpen> additionalOpenQuestions;
	List<Rate> ratePanels;

	/**
	 * Stores each list reference as passed, without copying, so later changes made through the
	 * caller's lists show up in this object.
	 */
	public Feedback(List<QuestionClosed> overallAssessmentClosedQuestions,
			List<QuestionOpen> overallAssessmentOpenQuestions,
			List<QuestionClosed> additionalClosedQuestions,
			List<QuestionOpen> additionalOpenQuestions, List<Rate> ratePanels) {
		this.overallAssessmentClosedQuestions = overallAssessmentClosedQuestions;
		this.overallAssessmentOpenQuestions = overallAssessmentOpenQuestions;
		this.additionalClosedQuestions = additionalClosedQuestions;
		this.additionalOpenQuestions = additionalOpenQuestions;
		this.ratePanels = ratePanels;
	}

	/**
	 * Leaves all five lists null, so callers must set them or check for null before iterating.
	 */
	public Feedback() {
		super();
	}

	public List<QuestionClosed> getOverallAssessmentClosedQuestions() {
		return overallAssessmentClosedQuestions;
	}

	public void setOverallAssessmentClosedQuestions(
			List<QuestionClosed> overallAssessmentClosedQuestions) {
		this.overallAssessmentClosedQuestions = overallAssessmentClosedQuestions;
	}

	public List<QuestionOpen> getOverallAssessmentOpenQuestions() {
		return overallAssessmentOpenQuestions;
	}

	public void setOverallAssessmentOpenQuestions(
			List<QuestionOpen> overallAssessmentOpenQuestions) {
		this.overallAssessmentOpenQuestions = overallAssessmentOpenQuestions;
	}

	public List<QuestionClosed> getAdditionalClosedQuestions() {
		return additionalClosedQuestions;
	}

	public void setAdditionalClosedQuestions(
			List<QuestionClosed> additionalClosedQuestions) {
		this.additionalClosedQuestions = additionalClosedQuestions;
	}

	public List<QuestionOpen> getAdditionalOpenQuestions() {
		return additionalOpenQuestions;
	}

	public void setAdditionalOpenQuestions(
			List<QuestionOpen> additionalOpenQuestions) {
		this.additionalOpenQuestions = additionalOpenQuestions;
	}

	/**
	 * Returns the stored list itself, so adding to it changes this object's rate panels.
	 */
	public List<Rate> getRatePanels() {
		return ratePanels;
	}

	public void setRatePanels(List<Rate> ratePanels) {
		this.ratePanels = ratePanels;
	}

}
