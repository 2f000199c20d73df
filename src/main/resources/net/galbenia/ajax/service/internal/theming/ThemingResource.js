;define('jazz.app.theming.currentTheme', function() {
	// Which parts of the active theme are present; the page loads the theme's CSS and JS through the theming service.
	var theme = {
		aboveBanner: %{aboveBanner},
		footerLeft: %{footerLeft},
		footerCenter: %{footerCenter},
		footerRight: %{footerRight},
		loginFooter: %{loginFooter},
		themeJs: %{themeJs},
		themeCss: %{themeCss}
	};
	dojo.setObject('jazz.app.theming.currentTheme', theme);
	return theme;
});
